/*
 * Tracks create, read, update and delete operations seen on a disk file resource, alongside the
 * base class's accessed time. Flags are set at construction or read from the DataFormat keys
 * CREATE, READ, UPDATE and DELETE, OR-merged by update, and written back by getData.
 */
package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.DiskFileResource;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class DiskFileResourceAccess extends ResourceAccess<DiskFileResource, DiskFileResourceAccess> {

    private boolean create;
    private boolean read;
    private boolean update;
    private boolean delete;

    public DiskFileResourceAccess(DiskFileResource diskFileResource, boolean create, boolean read, boolean update, boolean delete) {
        super(diskFileResource);
        this.create = create;
        this.read = read;
        this.update = update;
        this.delete = delete;
    }

    /**
     * Restores the resource and time through the base constructor, then the four flags, matching
     * the keys getData writes.
     */
    public DiskFileResourceAccess(DataFormat data) {
        super(data);
        this.create = WAFCommonUtil.toBoolean(data.get("CREATE"));
        this.read = WAFCommonUtil.toBoolean(data.get("READ"));
        this.update = WAFCommonUtil.toBoolean(data.get("UPDATE"));
        this.delete = WAFCommonUtil.toBoolean(data.get("DELETE"));
    }

    protected void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isCreate() {
        return create;
    }

    protected void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    protected void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isUpdate() {
        return update;
    }

    protected void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDelete() {
        return delete;
    }

    /**
     * Each flag only turns on. For example, stored {create} merged with {read, delete} gives
     * {create, read, delete}. The base update then replaces the accessed time with the argument's,
     * even if that time is older.
     */
    @Override
    public void update(DiskFileResourceAccess fileResourceAccess) {
        if (!this.isCreate() && fileResourceAccess.isCreate()) {
            setCreate(true);
        }
        if (!this.isRead() && fileResourceAccess.isRead()) {
            setRead(true);
        }
        if (!this.isUpdate() && fileResourceAccess.isUpdate()) {
            setUpdate(true);
        }
        if (!this.isDelete() && fileResourceAccess.isDelete()) {
            setDelete(true);
        }
        super.update(fileResourceAccess);
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat ro = super.getData(formatter);
        ro.put("CREATE", isCreate());
        ro.put("READ", isRead());
        ro.put("UPDATE", isUpdate());
        ro.put("DELETE", isDelete());
        return ro;
    }
}
