/*
 * Drives a real browser through a chain of web form pages, saving one screenshot per page into a
 * target folder. main checks the execution directory, moves the log file into it, parses the
 * command and passes the full argument array to capture. capture clears the folder and starts the
 * configured browser. It then loops: name the screen, wait, screenshot, submit the form named
 * "test", and wait for jQuery and the document to settle. The loop ends when no such form remains
 * or the screen fails to change. Problems are appended to the shared err log file instead of being
 * thrown to the caller.
 */
package de.jalvivan.q.testbench;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Robot {

	/**
	 * Nothing in this class reassigns it, so capture always starts Internet Explorer.
	 */
	private static BROWSER		browser	= BROWSER.internet_explorer_x64;

	/**
	 * Until main replaces it, messages go to robot.log in the working directory, which covers
	 * argument errors found before the execution directory is known.
	 */
	private static File			err		= new File("robot.log");

	/**
	 * The file is opened in append mode on every call, so each message adds one line; an
	 * IOException is swallowed, so logging failures are silent.
	 */
	private static void appendToFile(String message, File file) {
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)))) {
			out.println(message);
		} catch (IOException e) {
		}
	}

	private static void capture(String... args) {
		final String messageOwner = "Robot[capturing]";
		// args still holds EXECDIR and COMMAND from main, so six entries means URL at 2, folder at
		// 3, delay at 4 and width at 5.
		if (args.length != 6) {
			appendToFile("Bad arguments. Use Robot capture URL TARGETFOLDER DELAY WIDTH", err);
			return;
		}
		String url = args[2];
		File targetfolder = new File(args[3]);
		int delay = 100;
		int width = 1024;
		// Parsing stops at the first bad number: a bad delay leaves both defaults (100 ms, 1024
		// px), while a bad width keeps the parsed delay.
		try {
			delay = Integer.parseInt(args[4]);
			width = Integer.parseInt(args[5]);
		} catch (NumberFormatException e) {
		}
		if (targetfolder.exists()) {
			try {
				FileUtils.deleteDirectory(targetfolder);
			} catch (IOException e) {
				appendToFile(String.format("%s: Couldn't delete %s", messageOwner, targetfolder), err);
				return;
			}
		}
		WebDriver driver = null;
		try {
			// Each property points Selenium at a driver executable expected in the working
			// directory.
			switch (browser) {
				case chrome:
					System.setProperty("webdriver.chrome.driver", "chromedriver.exe");
					driver = new ChromeDriver();
				break;
				case firefox:
					System.setProperty("webdriver.gecko.driver", "geckodriver.exe");
					driver = new FirefoxDriver();
				break;
				case internet_explorer_x64:
					System.setProperty("webdriver.ie.driver", "IEDriverServer.exe");
					driver = new InternetExplorerDriver();
				break;
			}
			driver.manage().window().setSize(new Dimension(width, 768 /* Height */));
			driver.get(url);
			String lastScreen = null, currentScreen = null, lastPage = null;
			int idx = 0;
			// The query uses jQuery's $, so the page must load jQuery; when nothing matches, the
			// script returns null and the loop never runs.
			WebElement form = (WebElement) ((JavascriptExecutor) driver).executeScript("return $('form[name=test]')[0]");
			while (form != null) {
				idx++;
				WebElement screenInput = (WebElement) ((JavascriptExecutor) driver).executeScript("return $('input[name=qname]')[0]");
				// Without a qname input the counter becomes the name, e.g. "3" on the third pass.
				currentScreen = screenInput != null ? screenInput.getAttribute("value") : idx + "";
				String currentPage = screenInput != null ? null : driver.getPageSource();
				// Same screen name twice, or the same page twice without a qname input, means the
				// submit did not advance, so the loop stops rather than spinning forever.
				if (lastScreen != null && (lastScreen.equals(currentScreen) || screenInput == null && currentPage.equals(lastPage))) {
					appendToFile(String.format("%s: Capturing stopped. Couldn't pass screen '%s'.", messageOwner, currentScreen), err);
					form = null;
				} else {
					// delay is in milliseconds and gives the page time to render before the shot.
					Thread.sleep(delay);
					File srcFile = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
					try {
						// For idx 7 and screen "intro" this writes screen_0007_intro.png into the
						// target folder.
						FileUtils.moveFile(srcFile, new File(String.format("%s/screen_%04d_%s.png", targetfolder.getAbsolutePath(), idx, currentScreen)));
					} catch (IOException e) {
						appendToFile(String.format("%s: Couldn't move to %s", messageOwner, targetfolder), err);
						// On a failed move the temporary screenshot is removed and the loop still
						// submits, so capture goes on.
						try {
							FileUtils.forceDelete(srcFile);
						} catch (IOException e1) {
							appendToFile(String.format("%s: Couldn't delete %s", messageOwner, srcFile), err);
						}
					}
					form.submit();
					// The form is looked up again after submit because the old element belongs to
					// the previous page.
					if (waitForJStoLoad(driver)) form = (WebElement) ((JavascriptExecutor) driver).executeScript("return $('form[name=test]')[0]");
					else form = null;
					lastScreen = currentScreen;
					lastPage = currentPage;
				}
			}
		} catch (Exception e) {
			// Driver start-up failures and wait timeouts also land here, hence the hint about the
			// browser being installed.
			e.printStackTrace();
			appendToFile(String.format("%s: Unknown error. You have %s installed?", messageOwner, browser.name().toUpperCase()), err);
			appendToFile(e.toString(), err);
			appendToFile(e.getMessage(), err);
		}
		// Runs after the catch as well, so the browser and driver process are closed on both
		// success and failure.
		if (driver != null) {
			driver.quit();
		}
	}

	/**
	 * Each condition gets up to 30 seconds; the document readyState check only starts once no
	 * jQuery requests are active.
	 */
	public static boolean waitForJStoLoad(WebDriver driver) {
		// wait for jQuery to load
		WebDriverWait wait = new WebDriverWait(driver, 30);
		ExpectedCondition<Boolean> jQueryLoad = new ExpectedCondition<Boolean>() {

			@Override
			public Boolean apply(WebDriver driver) {
				try {
					// jQuery.active counts pending jQuery requests; any script error, such as
					// jQuery being absent, is treated as loaded.
					return ((Long) ((JavascriptExecutor) driver).executeScript("return jQuery.active") == 0);
				} catch (Exception e) {
					return true;
				}
			}
		};
		// wait for the document to finish loading
		ExpectedCondition<Boolean> jsLoad = new ExpectedCondition<Boolean>() {

			@Override
			public Boolean apply(WebDriver driver) {
				return ((JavascriptExecutor) driver).executeScript("return document.readyState").toString().equals("complete");
			}
		};
		if (wait.until(jQueryLoad) && wait.until(jsLoad)) return true;
		else return false;
	}

	public static void main(String... args) {
		if (args.length < 2) {
			appendToFile("Bad arguments. Use Robot EXECDIR COMMAND PARAM*", err);
			return;
		}
		File dir = new File(args[0]);
		System.out.println(dir.getAbsolutePath());
		if (!dir.exists() || !dir.isDirectory()) {
			appendToFile("Unknown execution directory: " + args[0], err);
			return;
		}
		// The log moves into the execution directory and any old copy is deleted, so each run
		// starts with a fresh log.
		err = new File(dir.getAbsolutePath() + "/robot.log");
		if (err.exists()) err.delete();
		COMMAND cmd = null;
		try {
			cmd = COMMAND.valueOf(args[1]);
		} catch (IllegalArgumentException ex) {
			appendToFile("Unknown command: " + args[1], err);
			return;
		}
		switch (cmd) {
			case capture:
				// The full array is passed on, so capture reads its parameters from index 2.
				capture(args);
			break;
			default:
				appendToFile("Unknown command: " + args[1], err);
			break;
		}
	}
}
