/*
 * Strips a numbered prefix: "11.7 流程管理" gives "流程管理".
 */
package com.jalmevik.user.apps.app.controller;

public class test {
    public static void main(String[] args) {
        String name = "11.7 流程管理";
        String name1 = name.substring(name.lastIndexOf(".")+2).trim();
        System.out.println("name>>>>>>>"+name1);
    }
}
