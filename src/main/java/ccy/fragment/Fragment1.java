/*
 * Adds nothing to AllSoftsFragment; all its behaviour is inherited unchanged.
 */
package ccy.fragment;

import com.zendeza.android.frag.softmanager.AllSoftsFragment;

public class Fragment1 extends AllSoftsFragment
{

}
