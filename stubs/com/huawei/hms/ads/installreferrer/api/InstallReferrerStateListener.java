// A stand-in of the Huawei install-referrer SDK's InstallReferrerStateListener for this project.
// Branch's session init refers to this optional store SDK's interface, which no registry serves;
// without the class it fails on the JVM with NoClassDefFoundError. It is empty: no Huawei store
// is ever queried here.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
}
