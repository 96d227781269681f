/*
 * An empty fragment with no views or behavior of its own.
 */
package com.elderix.samotravel.anextour;

import android.support.v4.app.Fragment;

public class Fragment_ClaimsDetails extends Fragment {
}
