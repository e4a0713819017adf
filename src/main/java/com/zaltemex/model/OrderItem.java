/*
 * One order row of seven public String fields, all filled by the constructor.
 */
package com.zaltemex.model;

public class OrderItem {
    public String id;
    public String image;
    public String name;
    public String number;
    public String time;
    public String points;
    public String status;

    /**
     * All seven parameters are Strings, so swapped arguments still compile; keep the order id,
     * image, name, number, time, points, status.
     */
    public OrderItem(String id, String image, String name, String number, String time, String points, String status) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.number = number;
        this.time = time;
        this.points = points;
        this.status = status;
    }
}
