/*
 * Supplies the path-traversal specifics of the generic call protector for a file path string. It
 * names the attack kind and the block error code. It offers two ways to find an attack in the
 * path: a detected payload appearing as a substring, or attack taints carried by the path object.
 * It also builds the events raised before and after the file access.
 */
package com.zoho.waf.agent.resource.protection.pathtraversal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.resource.protection.ResourceAccessProtector;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.FileResourceAccessEvent;
import com.zoho.waf.core.event.resource.ResourceAccessEvent.RESOURCE_ACCESS_STATUS;

import java.util.Collection;

/**
 * Protects the app's access to a file on disk against a path traversal that the request carries in the path.
 */
public class PathTraversalProtector extends ResourceAccessProtector<String, String> {

	/**
	 * The path is the protected data. The parent constructor passes a taint tracker only when the
	 * agent enables taint tracking, and it may throw AttackProtectionException.
	 */
	public PathTraversalProtector(WAFAgentProxy agentProxy, ResourceAttackProtection pathTraversalProtection, String path) throws AttackProtectionException {
		super(agentProxy, pathTraversalProtection, path);
	}

	@Override
	protected Attack getAttackType() {
		return Attack.PATH_TRAVERSAL;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED;
	}

	@Override
	protected PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String path) {
		return new PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), path) {
			@Override
			protected boolean resourceCarriesPayload(String path, String payload) {
				// A plain, case-sensitive substring test: the payload "../" is found in
				// "/data/../etc", but "ABC" is not found in "abc".
				return path.contains(payload);
			}
		};
	}

	@Override
	protected AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String path) {
		return new AttackTaintStrategy<String>(path) {
			@Override
			protected Collection<AbstractAttack> getAttackTaintsFromResource(String path) {
				// Taints are looked up on the path string object itself.
				return getAttackTaintsFromObject(path);
			}
		};
	}

	@Override
	protected FileResourceAccessEvent newAttackEventOnBeforeExecution(AbstractAttack attack, String path) {
		// Before the access there is no outcome yet, so the status is null. The cast selects the
		// status overload over the error-string one, which a bare null would make ambiguous.
		return new FileResourceAccessEvent("Path Traversal Attack", attack, path, (RESOURCE_ACCESS_STATUS) null);
	}

	@Override
	protected FileResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String path) {
		// After-execution events come in Attempt and Attack variants; this one records a completed
		// access with status SUCCESS.
		return new FileResourceAccessEvent("Path Traversal Attempt", attack, path, RESOURCE_ACCESS_STATUS.SUCCESS);
	}

	@Override
	protected FileResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String path, String error) {
		// This overload carries the failure text in place of a status.
		return new FileResourceAccessEvent("Path Traversal Attempt", attack, path, error);
	}

	@Override
	protected FileResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack, String path) {
		// Same as the Attempt variant but titled as an attack, with status SUCCESS.
		return new FileResourceAccessEvent("Path Traversal Attack", attack, path, RESOURCE_ACCESS_STATUS.SUCCESS);
	}

	@Override
	protected FileResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack, String path, String error) {
		return new FileResourceAccessEvent("Path Traversal Attack", attack, path, error);
	}
}
