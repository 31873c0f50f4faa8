/*
 * Base class for the library's fragments, adding short and long toast helpers that show text
 * through the hosting activity, so the fragment must be attached.
 */
package com.velmelio.mapi.ui;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment{

    /**
     * 显示短暂时长的Toast
     * @param info 显示的字符串
     */
    protected void toastShort(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示较长时间的Toast
     * @param info 显示的字符串
     */
    protected void toastLong(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
    }
}
