/*
 * A plain mutable holder; both fields stay null until their setters are called.
 */
package com.melderio.tg0731.util;

/**
 * 商业中心（商场）：id 与名称
 */
public class ShangyeEntity {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
