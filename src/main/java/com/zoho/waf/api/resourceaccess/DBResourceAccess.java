/*
 * Records which database operations (insert, read, update, delete, create, drop) were seen on a DB
 * resource, alongside the base class's accessed time. Flags come from the constructor or from a
 * DataFormat under upper-case keys. update merges them as a logical OR, and getData writes them
 * back under the same keys.
 */
package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.DBResource;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class DBResourceAccess extends ResourceAccess<DBResource, DBResourceAccess> {

    private boolean insert;
    private boolean read;
    private boolean update;
    private boolean delete;
    private boolean create;
    private boolean drop;

    /**
     * All six flags start false.
     */
    public DBResourceAccess(DBResource dbResource) {
        super(dbResource);
    }

    public DBResourceAccess(DBResource dbResource, boolean insert, boolean read, boolean update, boolean delete, boolean create, boolean drop) {
        super(dbResource);
        this.insert = insert;
        this.read = read;
        this.update = update;
        this.delete = delete;
        this.create = create;
        this.drop = drop;
    }

    /**
     * Restores the resource and time through the base constructor, then reads each flag from its
     * key; getData writes these same keys.
     */
    public DBResourceAccess(DataFormat data) {
        super(data);
        this.insert = WAFCommonUtil.toBoolean(data.get("INSERT"));
        this.read = WAFCommonUtil.toBoolean(data.get("READ"));
        this.update = WAFCommonUtil.toBoolean(data.get("UPDATE"));
        this.delete = WAFCommonUtil.toBoolean(data.get("DELETE"));
        this.create = WAFCommonUtil.toBoolean(data.get("CREATE"));
        this.drop = WAFCommonUtil.toBoolean(data.get("DROP"));
    }

    public void setInsert(boolean insert) {
        this.insert = insert;
    }

    public boolean isInsert() {
        return insert;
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

    protected void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isDelete() {
        return delete;
    }

    public boolean isDrop() {
        return drop;
    }

    /**
     * Merges by OR: a flag only turns from false to true and never back. For example, stored
     * {read} merged with {insert} becomes {insert, read}. drop is assigned directly because it has
     * no setter. The base update then copies the argument's accessed time.
     */
    @Override
    public void update(DBResourceAccess dbResourceAccess) {
        if (!this.isInsert() && dbResourceAccess.isInsert()) {
            setInsert(true);
        }
        if (!this.isRead() && dbResourceAccess.isRead()) {
            setRead(true);
        }
        if (!this.isUpdate() && dbResourceAccess.isUpdate()) {
            setUpdate(true);
        }
        if (!this.isDelete() && dbResourceAccess.isDelete()) {
            setDelete(true);
        }
        if (!this.isCreate() && dbResourceAccess.isCreate()) {
            setCreate(true);
        }
        if (!this.isDrop() && dbResourceAccess.isDrop()) {
            this.drop = true;
        }
        super.update(dbResourceAccess);
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat ro = super.getData(formatter);
        ro.put("INSERT", isInsert());
        ro.put("READ", isRead());
        ro.put("UPDATE", isUpdate());
        ro.put("DELETE", isDelete());
        ro.put("CREATE", isCreate());
        ro.put("DROP", isDrop());
        return ro;
    }
}
