/*
 * Rolling window in which a violation also issues a captcha. The key stays refused while the
 * captcha is pending, even after lockPeriod has passed. verifyHip clears the captcha on a correct
 * answer and issues a new one on a wrong answer. After it is cleared, the timed lock still applies
 * until lockTill, and the next admitted check runs clearState.
 */
package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;

public class AgentRollingWindowHipLock extends AgentRollingWindow {

    private Captcha captcha = null;

    public AgentRollingWindowHipLock(int threshold, int duration, int lockPeriod) {
        super(threshold, duration, lockPeriod);
    }

    @Override
    protected boolean preViolationCheck(long time){
        if(captcha != null)
            return true;

        return super.preViolationCheck(time);

    }

    @Override
    protected void violationAction(long time){
        super.violationAction(time);
        captcha = generateHip();
    }

    @Override
    protected void clearState(){
        super.clearState();
        captcha = null;
    }

    private Captcha generateHip(){
        // TODO: move default to properties
        return CaptchaProvider.generateCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA);
    }

    @Override
    public boolean verifyHip(String userHipCode) {
        Captcha oldCaptcha = captcha;
        // With no captcha pending, any answer is accepted.
        if(oldCaptcha != null) {
            CaptchaProvider captchaProvider = oldCaptcha.getCaptchaProvider();
            if (captchaProvider.verifyCaptcha(oldCaptcha, userHipCode)) {
                // TODO: compareAndSet and within lock
                captcha = null;
                return true;
            } else
                captcha = generateHip();
        } else
            return true;
        return false;
    }

    /**
     * Meaningful only while a captcha is pending; the field is null otherwise.
     */
    public String getHipDigest() {
        return captcha.getCaptchaDigest();
    }

}
