// Stand-in for the Umeng social SDK (not available here): the share record handed to SnsPostListener.onComplete.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
