/*
 * Account details, all held as strings, including dates, counts and flags such as is_trial and
 * max_connections.
 */
package com.zalvonor.tv.model;

public class UserInfo {
    public String username;
    public String password;
    public String message;
    public String auth;
    public String status;
    public String exp_date;
    public String is_trial;
    public String active_cons;
    public String created_at;
    public String max_connections;
    public String allowed_output_formats;

}
