/*
 * Holds one settings row. The purchase flag is kept as the integer stored in the database: the
 * boolean constructor maps true to 1 and false to 0, and isPurchasedPro treats only 1 as
 * purchased.
 */
package com.obvelio.vToggle;

class SettingsRecord {

    private long installDate;
    private int installVersion;
    private int purchasedPro;

    SettingsRecord() {}

    SettingsRecord (long installDate, int installVersion, boolean purchasedPro) {
        this.installDate=installDate;
        this.installVersion=installVersion;
        this.purchasedPro = (purchasedPro ? 1 : 0);
    }

    long getInstallDate() {
        return this.installDate;
    }
    int getInstallVersion() {
        return this.installVersion;
    }
    int getPurchasedPro() { return this.purchasedPro; }
    /**
     * Any stored value other than 1, such as 0 or 2, reads as not purchased.
     */
    boolean isPurchasedPro() {
        return this.purchasedPro == 1;
    }

    void setInstallDate(long value) {
        this.installDate=value;
    }
    void setInstallVersion(int value) {
        this.installVersion=value;
    }
    void setPurchasedPro(int value){ this.purchasedPro = value; }
}
