package com.veltebex.vphone.inter;

/**
 * Public type of the message listeners that apps add through DMVPhoneModel.
 */
public interface DMPhoneMsgListener extends DMModelCallBack.DMMsgListener {
}
