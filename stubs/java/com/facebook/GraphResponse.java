// Part of the Facebook SDK stand-in (login and app events; see com.facebook.login.LoginManager): the response that goes with a Graph answer.
package com.facebook;

public class GraphResponse {
}
