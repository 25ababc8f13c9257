/*
 * Classifies a window of accelerometer samples as moving or still. getAccVar computes each axis's
 * population variance, taking the mean first and then the mean squared deviation. isMoveStay
 * compares the three variances against the per-axis thresholds in PPBean.acc_threshold.
 */
package jp.raltedex.pp.util;

import android.util.Log;

import java.util.List;

import jp.raltedex.pp.app.PPBean;
import jp.raltedex.pp.bean.AccData;

public class AccUtil {
    /**
     * 動体、静止判定
     *
     * @param acclist AccData クラスの配列
     * @return true:動体 false:静止
     */
    public static boolean isMoveStay(List<AccData> acclist) {
        boolean isMove = false;
        // Null or empty input counts as still, which also avoids the null that getAccVar returns
        // for it.
        if (acclist == null || acclist.size() == 0) {
            return isMove;
        }
        double[] acc_var = getAccVar(acclist);
        Log.i("VAR", "x : " + acc_var[0] + " y : " + acc_var[1] + " z : " + acc_var[2]);
        // Moving requires all three axes at or above their thresholds; one quiet axis makes the
        // result still.
        isMove = (acc_var[0] >= PPBean.acc_threshold[0]) &&
                (acc_var[1] >= PPBean.acc_threshold[1]) &&
                (acc_var[2] >= PPBean.acc_threshold[2]);
        return isMove;
    }

    /**
     * 加速度分散値算出
     *
     * @param acclist AccData クラスの配列
     * @return 各軸の分散値
     */
    public static double[] getAccVar(List<AccData> acclist) {
        double[] acc_var = new double[3];
        float x_acc_var = 0, y_acc_var = 0, z_acc_var = 0;
        float x_acc_avg = 0, y_acc_avg = 0, z_acc_avg = 0;
        float x_acc_sum = 0, y_acc_sum = 0, z_acc_sum = 0;
        if (acclist == null || acclist.size() == 0) {
            // Returns null rather than an empty array here, so callers must check before indexing.
            return null;
        }
        // 平均値算出 個データ/平均値
        for (AccData acc : acclist) {
            x_acc_sum += acc.getAcc_x();
            y_acc_sum += acc.getAcc_y();
            z_acc_sum += acc.getAcc_z();
        }
        x_acc_avg = (x_acc_sum / acclist.size());
        y_acc_avg = (y_acc_sum / acclist.size());
        z_acc_avg = (z_acc_sum / acclist.size());

        // 分散値算出 個データ/平均値先に集計
        for (AccData acc : acclist) {
            // Example: x samples 1, 2 and 3 give mean 2 and squared deviations 1, 0 and 1, summing
            // to 2; dividing by n gives 2/3 ≈ 0.667. Sums are kept in float and widened to double
            // only when stored.
            x_acc_var += Math.pow((acc.getAcc_x() - x_acc_avg), 2);
            y_acc_var += Math.pow((acc.getAcc_y() - y_acc_avg), 2);
            z_acc_var += Math.pow((acc.getAcc_z() - z_acc_avg), 2);
        }
        acc_var[0] = (x_acc_var / acclist.size());
        acc_var[1] = (y_acc_var / acclist.size());
        acc_var[2] = (z_acc_var / acclist.size());

        return acc_var;
    }
}
