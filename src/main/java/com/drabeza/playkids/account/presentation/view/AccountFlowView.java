/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.drabeza.playkids.account.presentation.view;

public interface AccountFlowView {
}
