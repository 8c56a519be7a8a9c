// Stand-in for Synaxis's ui.Unit: the empty payload of action commands.
package com.brabefen.synaxis.foundation.ui;

public enum Unit {
    INSTANCE
}
