/*
 * Event holding a name that tells its kind and a content string, both fixed by the constructor.
 */
package util;

/**
 * EventBus 消息：名称（如"微信分享"、"微信登录"、"微信支付"）及内容
 */
public class InfoEventMessage {
	private String name;
	private String content;

	public InfoEventMessage(String name, String content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
