/*
 * Data holder with four integer counts: total, claimed, pending and balance.
 */
package com.renraria.android3.service.objects.downstream;

public class UserIncentives {

    public int total;
    public int claimed;
    public int pending;
    public int balance;
}
