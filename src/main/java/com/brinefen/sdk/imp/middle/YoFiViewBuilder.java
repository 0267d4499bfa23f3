/*
 * Turns the function code stored under Constants.FUNCTION_CODE into a new IContainerView for one
 * of two host activities. Overload resolution on the activity's static type decides which table
 * applies. Each view is constructed with that activity and the same bundle, so extras beyond the
 * code reach the view unchanged.
 */
package com.brinefen.sdk.imp.middle;

import android.os.Bundle;

import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.common.Constants;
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

public class YoFiViewBuilder implements IViewBuilder {

		@Override
		public IContainerView create(ContainerActivity activity, Bundle bundle) {
			// Switch and bind both yield SwitchView; any unlisted code returns null.
			int function = bundle.getInt(Constants.FUNCTION_CODE);
			// Bundle.getInt returns 0 when the key is missing, so a bundle without a code matches
			// only a case whose constant equals 0, or else default.
			switch (function) {
				case Constants.FUNC_CODE_CHAT: {
					return new ChatView(activity, bundle);
				}
				case Constants.FUNC_CODE_SWITCH:{
					return new SwitchView(activity,bundle);
				}
				// The same bundle, code included, goes to SwitchView, so that view is the only
				// place the switch and bind cases can differ.
				case Constants.FUNC_CODE_BIND:{
					return new SwitchView(activity,bundle);
				}
				case Constants.FUNC_CODE_MENU: {
					return new MenuView(activity,bundle);
				}
				case Constants.FUNC_CODE_CONTACT:{
					return new ContactView(activity,bundle);
				}
				case Constants.FUNC_CODE_POP:{
					return new PopView(activity,bundle);
				}
				case Constants.FUNC_CODE_CHECK_UPDATE:{
					return new CheckUpdateView(activity,bundle);
				}
				default:
					return null;
			}
		}

	@Override
	public IContainerView create(AdaContainerActivity activity, Bundle bundle) {
		// Only login, register, change password and loging are recognised here; codes listed for
		// ContainerActivity yield null.
		int function = bundle.getInt(Constants.FUNCTION_CODE);
		switch (function) {
			case Constants.FUNC_CODE_LOGIN:{
				return new LoginView(activity,bundle);
			}
			case Constants.FUNC_CODE_REGISTER:{
				return new RegisterView(activity,bundle);
			}
			case Constants.FUNC_CODE_CHANGE_PASSWORD:{
				return new ChangePasswordView(activity,bundle);
			}
			case Constants.FUNC_CODE_LOGING:{
				return new LogingView(activity,bundle);
			}
			// A null return leaves the host activity with no view to forward its callbacks to.
			default:
				return null;
		}
	}
}
