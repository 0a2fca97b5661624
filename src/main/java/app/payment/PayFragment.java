/*
 * Fragment whose view is only the inflated pay layout; attachToRoot is false, so the container is
 * used for layout params and not attached here.
 */
package app.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnerel.kaoshi.kjcj.R;

public class PayFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pay, container,false);
	}
}
