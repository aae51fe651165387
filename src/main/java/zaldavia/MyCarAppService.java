package zaldavia;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * The car app service the car host binds to: it starts a MySession.
 */
public class MyCarAppService extends CarAppService {
	@Override
	public HostValidator createHostValidator() {
		return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
	}

	@Override
	public Session onCreateSession() {
		return new MySession();
	}
}
