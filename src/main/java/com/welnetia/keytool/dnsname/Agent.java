package com.welnetia.keytool.dnsname;

import java.lang.instrument.Instrumentation;

public class Agent {
    public static void premain(
            String                  options,
            Instrumentation         instrumentation) {
        instrumentation.addTransformer(new KeyToolClassFileTransformer());
    }
}
