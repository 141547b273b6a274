/*
 * Declares a User class with no fields or members.
 */
package com.zaldara.smart.mvp.device.model.dto

class User
