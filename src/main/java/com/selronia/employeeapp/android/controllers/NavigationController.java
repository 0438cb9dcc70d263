/*
 * Contract for pushing, popping and popping back to view controllers, and listing them.
 */
package com.selronia.employeeapp.android.controllers;

import java.util.List;

public interface NavigationController
{
    void pushViewController(ViewController vc);
    void popViewController();
    void popToViewController(ViewController vc);
    List<ViewController> getViewControllers();
}
