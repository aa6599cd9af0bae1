/*
 * Holds the login name and company key in public fields and has a no-argument constructor for
 * reflective reading. The second constructor builds a user in code, and toString prints both
 * values.
 */
package com.evbetia.player.app.service.user;

/**
 * The signed-in user, as the login answer of the app server carries it (read by Gson).
 */
public class User {
    public String loginName;
    public String companyKey;

    public User() {
    }

    public User(String loginName, String companyKey) {
        this.loginName = loginName;
        this.companyKey = companyKey;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getCompanyKey() {
        return companyKey;
    }

    @Override
    public String toString() {
        return "User{loginName='" + loginName + "', companyKey='" + companyKey + "'}";
    }
}
