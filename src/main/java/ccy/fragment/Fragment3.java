/*
 * Adds nothing to SelfListFragment; all its behaviour is inherited unchanged.
 */
package ccy.fragment;

import com.zendeza.android.frag.softmanager.SelfListFragment;

public class Fragment3 extends SelfListFragment
{

}
