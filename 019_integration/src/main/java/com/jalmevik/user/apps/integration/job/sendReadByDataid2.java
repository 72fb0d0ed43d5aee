package com.jalmevik.user.apps.integration.job;

/**
 * The to-read sender that SendOAReadByTaskBo names: this app's sendReadByDataid3 (its copy in 002_app is called
 * sendReadByDataid2).
 */
public class sendReadByDataid2 extends sendReadByDataid3 {
}
