/*
 * Mutable holder for a guest login result, the type LorrevioGuestCallback.onSuccess receives; it
 * carries identity and session strings plus order-check fields, all set and read through plain
 * getters and setters with no validation.
 */
package com.lorrevio.sdk;

public class LorrevioGuest {

	private String open_id;
	private String token;
	private String timestamp;
	private String login_key; // 游戏自有登录校验字串, 游戏用户使用此字串, 校验用户身份的有效性
	private String nickname;
	private String game_user_id;
	
	/**
	 * Both order fields stay as raw strings; nothing here parses them or links them to the login
	 * fields.
	 */
	private String is_need_check_order;
	private String order_list;

	/**
	 * Leaves out is_need_check_order and order_list; every other field is printed as-is, with a
	 * null field printed as "null".
	 */
	@Override
	public String toString() {
		return "LorrevioGuest [open_id=" + open_id + ", token=" + token
				+ ", timestamp=" + timestamp + ", login_key=" + login_key
				+ ", nickname=" + nickname + ", game_user_id=" + game_user_id
				+ "]";
	}

	public String getGame_user_id() {
		return game_user_id;
	}

	public void setGame_user_id(String game_user_id) {
		this.game_user_id = game_user_id;
	}

	public String getOpen_id() {
		return open_id;
	}

	public void setOpen_id(String open_id) {
		this.open_id = open_id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getLogin_key() {
		return login_key;
	}

	public void setLogin_key(String login_key) {
		this.login_key = login_key;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIs_need_check_order() {
		return is_need_check_order;
	}

	public void setIs_need_check_order(String is_need_check_order) {
		this.is_need_check_order = is_need_check_order;
	}

	public String getOrder_list() {
		return order_list;
	}

	public void setOrder_list(String order_list) {
		this.order_list = order_list;
	}

}
