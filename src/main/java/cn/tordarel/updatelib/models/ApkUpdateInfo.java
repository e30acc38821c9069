/*
 * Mutable holder for one release as described by the update server: APK download URL, expected
 * MD5, release notes, version name and code, and an update type. Every field starts as null or 0
 * until its setter runs. appName and verName can be set, but this class offers no getter for
 * either, so only the other five values can be read back.
 */
package cn.tordarel.updatelib.models;

/**
 * 服务器返回的应用更新信息
 */
public class ApkUpdateInfo {

    private String apkMd5;
    private String apkUrl;
    private String appName;
    private String instruction;
    private String verName;
    //类型1为强制更新
    private int    type;
    private int    verCode;

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVerCode() {
        return verCode;
    }

    public void setVerCode(int verCode) {
        this.verCode = verCode;
    }
}
