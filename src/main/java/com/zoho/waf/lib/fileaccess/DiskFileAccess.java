/*
 * Describes one disk-file access by path and access type so the ResourceAccess base can check and
 * record it. The constructor resolves the canonical file. When the app has an enabled
 * path-traversal rule, it also builds a protector for the raw path. The canonical file then feeds
 * both the per-API access record and the type definition. FileAccessWrapper and the two
 * interceptors each create one instance per access and drive it through before, after or error.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.resource.DiskFileResource;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.pathtraversal.PathTraversalProtector;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.type.DiskFileItem;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.lib.ResourceAccess;
import com.zoho.waf.lib.error.CallErrorCode;
import com.zoho.waf.lib.error.ResourceAccessException;

import java.io.File;
import java.io.IOException;

public class DiskFileAccess extends ResourceAccess<String, String> {
	/**
	 * Kept exactly as given and returned unchanged by getFile.
	 */
	private final File file;
	/**
	 * Resolved with getCanonicalFile, which may throw IOException, so differently written paths to
	 * the same file are tracked as one resource.
	 */
	private final File canonicalFile;
	private final DiskFileDefinition.ACCESS_TYPE accessType;

	public DiskFileAccess(String filePath, DiskFileDefinition.ACCESS_TYPE accessType) throws ResourceAccessException, IOException {
		file = new File(filePath);
		canonicalFile = file.getCanonicalFile();
		this.accessType = accessType;
		// The raw path, not the canonical one, is given to the protector, so sequences such as
		// "../" reach it unresolved; null means no protection applies.
		this.attackProtector = newPathTraversalProtector(filePath);
	}

	public DiskFileAccess(File file, DiskFileDefinition.ACCESS_TYPE accessType) throws ResourceAccessException, IOException {
		this.file = file;
		canonicalFile = file.getCanonicalFile();
		this.accessType = accessType;
		this.attackProtector = newPathTraversalProtector(file.getPath());
	}

	public File getFile() {
		return file;
	}

	@Override
	protected void trackAPIResourceAccess(WAFAppAPI appAPI) {
		DiskFileResource fileResource = new DiskFileResource(canonicalFile);
		// At most one of the create, read and update flags is true, matching accessType, and the
		// fourth flag is always false here.
		DiskFileResourceAccess fileResourceAccess = new DiskFileResourceAccess(fileResource, accessType == DiskFileDefinition.ACCESS_TYPE.CREATE,
				accessType == DiskFileDefinition.ACCESS_TYPE.READ, accessType == DiskFileDefinition.ACCESS_TYPE.UPDATE, false);
		appAPI.addDiskFileResourceAccess(fileResourceAccess);
	}

	@Override
	protected TypeDefinition getResourceAsTypeDef() {
		return new DiskFileItem(canonicalFile, accessType);
	}

	/**
	 * Returns null when the app has no AppProtection or its path-traversal rule is missing or
	 * disabled; a failing protector constructor becomes a ResourceAccessException with
	 * ATTACK_PROTECTION_INITIALIZATION_FAILED.
	 */
	private PathTraversalProtector newPathTraversalProtector(String path) throws ResourceAccessException {
		WAFApp app = agentProxy.getWAFApp();
		if (app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection pathTraversalProtectionRule = appProtection.getPathTraversalProtection();
			if (pathTraversalProtectionRule != null && pathTraversalProtectionRule.isEnabled()) {
				try {
					return new PathTraversalProtector(agentProxy,
							(ResourceAttackProtection) pathTraversalProtectionRule.getAttackProtection(), path);
				} catch (AttackProtectionException e) {
					throw new ResourceAccessException(CallErrorCode.ATTACK_PROTECTION_INITIALIZATION_FAILED, e);
				}
			}
		}
		return null;
	}
}
