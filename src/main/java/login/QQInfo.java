package login;

public class QQInfo {
}
