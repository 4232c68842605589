package com.cydero.seeklove2.bean;

/**
 * 特权页列表项，列表只决定行数
 */
public class UserDetails {
}
