package com.inter.firesdklib.bean;

/**
 * Adds no fields to PackageGeneral; only its serialVersionUID differs.
 */
public class SilentDownInfo extends PackageGeneral {

    private static final long serialVersionUID = 10002L;
}
