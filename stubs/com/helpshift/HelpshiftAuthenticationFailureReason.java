package com.helpshift;

/**
 * Stand-in for Helpshift SDK X, which is not served here: why Helpshift's servers refused a user.
 * With no server here, no such failure occurs.
 */
public enum HelpshiftAuthenticationFailureReason {
}
