// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (sign-in here never goes through an installed app).
package com.facebook;

public enum SessionLoginBehavior {
    SUPPRESS_SSO
}
