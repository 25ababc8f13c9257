/*
 * Plain getter-and-setter bean for three per-axis float thresholds in X, Y, Z order; each value
 * starts at 0 until it is set.
 */
package jp.raltedex.pp.bean;

public class Setting {

	/**
	 * Nothing here validates or bounds these values, so any float, including a negative one, is
	 * stored as given.
	 */
	private float acc_x_var_threshold;
	private float acc_y_var_threshold;
	private float acc_z_var_threshold;
	
	public float getAcc_x_var_threshold() {
		return acc_x_var_threshold;
	}
	public void setAcc_x_var_threshold(final float acc_x_var_threshold) {
		this.acc_x_var_threshold = acc_x_var_threshold;
	}
	public float getAcc_y_var_threshold() {
		return acc_y_var_threshold;
	}
	public void setAcc_y_var_threshold(final float acc_y_var_threshold) {
		this.acc_y_var_threshold = acc_y_var_threshold;
	}
	public float getAcc_z_var_threshold() {
		return acc_z_var_threshold;
	}
	public void setAcc_z_var_threshold(final float acc_z_var_threshold) {
		this.acc_z_var_threshold = acc_z_var_threshold;
	}
}
