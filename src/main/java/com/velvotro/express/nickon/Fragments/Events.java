/*
 * An empty fragment with no views or behaviour of its own.
 */
package com.velvotro.express.nickon.Fragments;

import android.support.v4.app.Fragment;

public class Events extends Fragment
{
}
