/*
 * Builds a login panel with an email field, a masked password field and a login button, and offers
 * a static show method that opens the panel in a modal. Pressing the button runs login, which
 * reads both fields and then closes the panel. show creates the panel, passes it to Modal and,
 * after that call returns, returns whatever customer the panel holds.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.one.ui.Keyboard;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.util.ResourceBundle;

/**
 * Login form with email and password fields, shown in a modal by show.
 */
public class CustomerLogin extends Container {
	/**
	 * Margin unit; labels and the login button are spaced by twice this value.
	 */
	private final int m = Utilities.getMargin();

	private final SelnotoInput emailInput = new SelnotoInput(TextField.ANY);
	private final SelnotoInput passwordInput = new SelnotoInput(TextField.ANY);
	/**
	 * Read through getCustomer, which show calls once the modal call returns.
	 */
	private Customer customer;
	
	public CustomerLogin() {
		super(new BorderLayout());
		
		Container container = new Container(BoxLayout.y());
		// One bold font, sized from the configured system button size, is shared by the labels,
		// inputs and button.
		Font font = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold");
		Label emailLabel = new Label(ResourceBundle.getInstance().getString("EMAIL"));
		Label passwordLabel = new Label(ResourceBundle.getInstance().getString("PASSWORD"));
		SelnotoButton login = new SelnotoButton.Builder().
				setFont(font).
				setBgColor(0x50b9de).
				setFontColor(0xffffff).
				setText(ResourceBundle.getInstance().getString("LOGIN").toUpperCase()).
				setMargin(m*2, 0, 0, 0).
				setIcon("login").
				addActionListener(ev -> login()).
				build();
		
		emailLabel.getAllStyles().setFgColor(0x0c0d34);
		emailLabel.getAllStyles().setFont(font);
		emailLabel.getAllStyles().setMarginTop(m*2);

		passwordLabel.getAllStyles().setFgColor(0x0c0d34);
		passwordLabel.getAllStyles().setFont(font);
		passwordLabel.getAllStyles().setMarginTop(m*2);

		emailInput.setFont(font);
		// Twenty-five columns set the width each field asks for.
		emailInput.setColumns(25);
		emailInput.setName(ResourceBundle.getInstance().getString("EMAIL"));
		// Only the email field has a validator; the password field is masked.
		emailInput.setValidator(new Keyboard.EmailValidator());
		
		passwordInput.setFont(font);
		passwordInput.setColumns(25);
		passwordInput.setName(ResourceBundle.getInstance().getString("PASSWORD"));
		passwordInput.setPassword();
		
		// Both inputs get one size so the fields line up.
		setSameSize(emailInput, passwordInput);
		
		// Each input is wrapped in a flow container so it keeps its own width instead of
		// stretching across the vertical box.
		container.addAll(emailLabel, FlowLayout.encloseIn(emailInput), passwordLabel, FlowLayout.encloseIn(passwordInput));
		add(BorderLayout.CENTER, container);
		// The login button sits centered below the form.
		add(BorderLayout.SOUTH, FlowLayout.encloseCenter(login));
	}

	/**
	 * Get the customer.
	 * 
	 * @return customer
	 */
	public Customer getCustomer() {
		return customer;
	}
	
	/**
	 * Login.
	 */
	private void login() {
		String email = emailInput.getText();
		String password = passwordInput.getText();

		// Closing this container ends the modal opened in show.
		Utilities.close(this);
	}

	/**
	 * Show. 
	 */
	public static Customer show() {
		Customer customer = null;
		CustomerLogin customerLogin = new CustomerLogin();
		// The modal takes the same LOGIN text as its title.
		new Modal(ResourceBundle.getInstance().getString("LOGIN"), customerLogin).show();
		return customerLogin.getCustomer();
	}
}
