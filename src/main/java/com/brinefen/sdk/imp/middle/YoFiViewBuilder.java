package com.brinefen.sdk.imp.middle;

import android.os.Bundle;

import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.view.ChangePasswordView;
import com.brinefen.sdk.imp.middle.view.ChatView;
import com.brinefen.sdk.imp.middle.view.CheckUpdateView;
import com.brinefen.sdk.imp.middle.view.ContactView;
import com.brinefen.sdk.imp.middle.view.LoginView;
import com.brinefen.sdk.imp.middle.view.LogingView;
import com.brinefen.sdk.imp.middle.view.MenuView;
import com.brinefen.sdk.imp.middle.view.PopView;
import com.brinefen.sdk.imp.middle.view.RegisterView;
import com.brinefen.sdk.imp.middle.view.SwitchView;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.interfaces.IViewBuilder;

/**
 * Maps the FUNCTION_CODE extra to a view; each activity type has its own set of codes.
 */
public class YoFiViewBuilder implements IViewBuilder {

		@Override
		public IContainerView create(ContainerActivity activity, Bundle bundle) {
			// Codes 1 and 3 both yield SwitchView; any unlisted code returns null.
			int function = bundle.getInt("FUNCTION_CODE");
			switch (function) {
				case 5: {
					return new ChatView(activity, bundle);
				}
				case 1:{
					return new SwitchView(activity,bundle);
				}
				case 3:{
					return new SwitchView(activity,bundle);
				}
				case 2: {
					return new MenuView(activity,bundle);
				}
				case 4:{
					return new ContactView(activity,bundle);
				}
				case 20:{
					return new PopView(activity,bundle);
				}
				case 17:{
					return new CheckUpdateView(activity,bundle);
				}
				default:
					return null;
			}
		}

	@Override
	public IContainerView create(AdaContainerActivity activity, Bundle bundle) {
		// Only 18, 19, 6 and 21 are recognised here; codes listed for ContainerActivity yield
		// null.
		int function = bundle.getInt("FUNCTION_CODE");
		switch (function) {
			case 18:{
				return new LoginView(activity,bundle);
			}
			case 19:{
				return new RegisterView(activity,bundle);
			}
			case 6:{
				return new ChangePasswordView(activity,bundle);
			}
			case 21:{
				return new LogingView(activity,bundle);
			}
			default:
				return null;
		}
	}
}
