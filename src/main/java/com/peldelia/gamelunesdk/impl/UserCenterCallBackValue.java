/*
 * Callback contract with one no-argument notice for an account upgrade change.
 */
package com.peldelia.gamelunesdk.impl;

public interface UserCenterCallBackValue {
    void accountUpgradeChange();
}
