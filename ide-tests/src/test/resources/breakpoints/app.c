/* The program of both processors of platform.json; only cpu1 drains. */
int level;

void pump(void)
{
	level++;
	level++;
}

void drain(void)
{
	level = 0;
}

int main(void)
{
	for (;;) {
		pump();
		drain();
	}
}
