/*
 * Name/value pair for one HTTP header; both fields are set only by the constructor and read
 * through getters.
 */
package cn.tordarel.updatelib.http;

/**
 * http 头信息
 */
public class HeaderInfo {
    private String name;
    private String value;

    public HeaderInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
