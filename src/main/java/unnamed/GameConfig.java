package unnamed;

public final class GameConfig {
   public int serverId;
   public int mode;
   public String serverName;
   public int maxPlayers;
   public int currentPlayers;
   public int ping;
   public boolean isPrivate;
   public int tickCount;
   public int startLevel;
   public int endLevel;
   public int difficulty;
   public int rewardPoints;
   public int timeLimit;
   public int scoreLimit;

   public GameConfig(byte type, int serverId, int mode, String serverName, int maxPlayers, int currentPlayers, int ping, boolean isPrivate, int tickCount, int startLevel, int endLevel, int difficulty, int rewardPoints, int timeLimit, int scoreLimit) {
      this.serverId = serverId;
      this.mode = mode;
      this.serverName = serverName;
      this.maxPlayers = maxPlayers;
      this.currentPlayers = currentPlayers;
      this.ping = ping;
      this.isPrivate = isPrivate;
      this.tickCount = tickCount;
      this.startLevel = startLevel;
      this.endLevel = endLevel;
      this.difficulty = difficulty;
      this.rewardPoints = rewardPoints;
      this.timeLimit = timeLimit;
      this.scoreLimit = scoreLimit;
      switch(type) {
      case 1:
         if(ping == -1) {
            this.ping = Game.screenWidth;
         }
         break;
      default:
         break;
      }
   }
}
