/*
 * Declares an empty presenter interface with no members to implement.
 */
package com.zaldara.smart.mvp.base

interface BasePresenter {
}
