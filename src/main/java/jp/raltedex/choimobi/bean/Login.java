package jp.raltedex.choimobi.bean;

/**
 * ログイン情報（userid が null なら未ログイン）
 */
public class Login {

	private String userid;
	private String password;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
