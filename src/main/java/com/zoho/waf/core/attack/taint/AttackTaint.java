/*
 * Declares a taint marker that exposes the attack it is linked to.
 */
package com.zoho.waf.core.attack.taint;

import com.zoho.waf.core.attack.AbstractAttack;

public interface AttackTaint {

	AbstractAttack getAttack();
}
