package de.melnoto.pcon.core.notification.sms.lox24;

import org.apache.commons.lang3.Strings;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

class Lox24SmsServiceCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment env = context.getEnvironment();
        // Bound like SmsNotificationConfigurationProperties, so every relaxed form of the key counts
        // (pcon.sms-gateway.type, pcon.smsGateway.type, PCON_SMSGATEWAY_TYPE).
        String getewayType = Binder.get(env).bind("pcon.sms-gateway.type", String.class).orElse(null);
        // Lox24 is the default gateway. It is active when pcon.sms-gateway.type is unset or equals
        // "lox24" in any letter case.
        return getewayType == null || Strings.CI.equals("lox24", getewayType);
    }

}
