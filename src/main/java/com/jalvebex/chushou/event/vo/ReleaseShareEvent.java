package com.jalvebex.chushou.event.vo;

/** 释放分享面板 */
public class ReleaseShareEvent {
}
