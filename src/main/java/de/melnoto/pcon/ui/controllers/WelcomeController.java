/*
 * Maps GET /welcome.html to the view named "welcome".
 */
package de.melnoto.pcon.ui.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Controller serving the welcome page.
 */
@Controller
public class WelcomeController {

    @GetMapping("/welcome.html")
    String welcome() {
        return "welcome";
    }

}
