/*
 * Adds nothing to UnkillListFragment; all its behaviour is inherited unchanged.
 */
package ccy.fragment;

import com.zendeza.android.frag.softmanager.UnkillListFragment;

public class Fragment2 extends UnkillListFragment
{

}
