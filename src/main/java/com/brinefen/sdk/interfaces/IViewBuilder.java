/*
 * Builds the IContainerView that a container activity shows, from that activity and its Bundle,
 * with one overload per activity class.
 */
package com.brinefen.sdk.interfaces;

import android.os.Bundle;

import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.activity.ContainerActivity;

public interface IViewBuilder {
    IContainerView create(ContainerActivity activity, Bundle bundle);

    IContainerView create(AdaContainerActivity activity, Bundle bundle);
}
