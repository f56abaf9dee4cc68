// Stand-in for the Facebook Audience Network Ad marker interface (stubs/).
package com.facebook.ads;

public interface Ad {}
