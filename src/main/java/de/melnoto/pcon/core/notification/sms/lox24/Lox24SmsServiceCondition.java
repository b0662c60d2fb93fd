package de.melnoto.pcon.core.notification.sms.lox24;

import org.apache.commons.lang3.Strings;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

class Lox24SmsServiceCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment env = context.getEnvironment();
        String getewayType = env.getProperty("pcon.smsGateway.type");
        // Lox24 is the default gateway. It is active when pcon.smsGateway.type is unset or equals
        // "lox24" in any letter case.
        return getewayType == null || Strings.CI.equals("lox24", getewayType);
    }

}
