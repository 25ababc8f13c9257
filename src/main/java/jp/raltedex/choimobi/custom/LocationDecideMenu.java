package jp.raltedex.choimobi.custom;

/**
 * 場所決定メニューの1行（タイトルと説明）
 */
public class LocationDecideMenu {

	private String textData1;
	private String textData2;

	public String getTextData1() {
		return textData1;
	}

	public void setTextData1(String textData1) {
		this.textData1 = textData1;
	}

	public String getTextData2() {
		return textData2;
	}

	public void setTextData2(String textData2) {
		this.textData2 = textData2;
	}
}
