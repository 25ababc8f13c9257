/*
 * Adds a probability value and two point values, one for departure and one for return, to
 * SiteState. It also provides the sum of the two point values.
 */
package jp.raltedex.choimobi.bean;

public class SiteStateExt extends SiteState {
	private int probability; // 予約成功確率
	private int substraction_point_dep; // 出発予約加点
	private int substraction_point_des; // 帰着予約加点

	public int getProbability() {
		return probability;
	}

	public void setProbability(int probability) {
		this.probability = probability;
	}

	public int getSubstraction_point_dep() {
		return substraction_point_dep;
	}

	public void setSubstraction_point_dep(int substraction_point_dep) {
		this.substraction_point_dep = substraction_point_dep;
	}

	public int getSubstraction_point_des() {
		return substraction_point_des;
	}

	public void setSubstraction_point_des(int substraction_point_des) {
		this.substraction_point_des = substraction_point_des;
	}
	
	/**
	 * 出発と帰着のポイントの合計
	 */
	public int getSubstraction_point() {
		// Plain int addition, so 3 and 5 give 8. Very large values overflow silently, without an
		// exception.
		return substraction_point_dep + substraction_point_des;
	}
}
