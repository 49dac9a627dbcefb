/*
 * Callbacks marking when a refresh begins and whether it succeeded.
 */
package com.renraria.android3.utilities;

public interface RefreshStatus
{
    void refreshStart();
    void refreshEnd(boolean success);
}
