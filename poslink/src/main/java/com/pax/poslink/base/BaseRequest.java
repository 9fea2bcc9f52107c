package com.pax.poslink.base;

/**
 * T is the request form that pack produces: a request class returns itself, a form helper such as
 * ShowTextBoxRequest builds the ManageRequest it stands for.
 */
public abstract class BaseRequest<T> {

    protected abstract T pack();
}
