// Stand-in for the Facebook SDK 3.x GraphUser (birthday is "MM/dd/yyyy").
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getFirstName();

    String getLastName();

    String getBirthday();
}
