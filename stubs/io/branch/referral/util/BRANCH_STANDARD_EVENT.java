// Stand-in for Branch (install attribution): the standard event names used here; the real service is not rebuilt.
package io.branch.referral.util;

public enum BRANCH_STANDARD_EVENT {
    COMPLETE_REGISTRATION
}
