// Plain stand-in for the Umeng update SDK: the description of an available update (none here).
package com.umeng.update;

public class UpdateResponse {
}
